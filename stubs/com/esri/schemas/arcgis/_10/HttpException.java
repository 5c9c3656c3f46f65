/*
 * Stand-in for the map-server client library's HttpException, which no registry serves.
 * Unchecked, because the project throws it from methods that declare only EcityException and
 * JSONException.
 */
package com.esri.schemas.arcgis._10;

public class HttpException extends RuntimeException {
	public HttpException(String message) {
		super(message);
	}
}
