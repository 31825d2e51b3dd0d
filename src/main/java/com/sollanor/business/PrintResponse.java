/*
 * Declares a print response type that adds nothing to AbstractResponse.
 */
package com.sollanor.business;

public class PrintResponse extends AbstractResponse {
}
