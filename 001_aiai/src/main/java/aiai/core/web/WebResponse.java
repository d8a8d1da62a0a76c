package aiai.core.web;

/**
 * The status code and body of an HTTP response.
 */
public final class WebResponse {

	public final int responseCode;

	public final String responseBody;

	public WebResponse(int responseCode, String responseBody) {
		this.responseCode = responseCode;
		this.responseBody = responseBody;
	}

	/** True for a 2xx status. */
	public boolean isSuccess() {
		// Informational and redirect codes count as failure.
		return responseCode >= 200 && responseCode < 300;
	}

	@Override
	public String toString() {
		// A null body prints as "null".
		return responseCode + ": " + responseBody;
	}
}
