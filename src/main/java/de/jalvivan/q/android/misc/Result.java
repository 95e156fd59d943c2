package de.jalvivan.q.android.misc;

/**
 * Outcome of a request: either a value (ok) or an error text (error).
 */
public class Result<T> {

	private final T value;
	private final String error;

	private Result(T value, String error) {
		this.value = value;
		this.error = error;
	}

	public static <T> Result<T> ok(T value) {
		return new Result<>(value, null);
	}

	public static <T> Result<T> error(String error) {
		return new Result<>(null, error == null ? "" : error);
	}

	public boolean isError() {
		return error != null;
	}

	public String getError() {
		return error;
	}
}
