/*
 * Declares an update response type that adds nothing to AbstractResponse.
 */
package com.sollanor.business;

public class UpdateResponse extends AbstractResponse {
}
