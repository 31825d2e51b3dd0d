/*
 * Declares an assistance response type that adds nothing to AbstractResponse.
 */
package com.sollanor.business;

public class AssistanceResponse extends AbstractResponse {
}
