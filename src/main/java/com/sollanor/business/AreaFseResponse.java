/*
 * Adds nothing of its own; every member comes from AbstractResponse.
 */
package com.sollanor.business;

public class AreaFseResponse extends AbstractResponse {
}
