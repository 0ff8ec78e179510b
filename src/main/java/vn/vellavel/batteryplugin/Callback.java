/*
 * Single-method interface that passes a string message to a success handler.
 */
package vn.vellavel.batteryplugin;

public interface Callback {
	void onSuccess(final String message);
}
