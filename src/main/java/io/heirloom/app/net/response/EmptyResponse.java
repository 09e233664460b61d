package io.heirloom.app.net.response;

/**
 * <p>A response without a body.</p>
 */
public class EmptyResponse {

	/**
	 * <p>An empty response.</p>
	 */
	public EmptyResponse() {  }
	
}
