/*
 * Base for Java objects that forward calls to a native delegate: a selector name becomes a native
 * id, then goes with the payload's two strings to the subclass's performSelector.
 */
package com.drarovex.objcproxy;

public abstract class AbstractObjCProxy {
	protected long mDelegate;

	public AbstractObjCProxy(long delegate) {
		mDelegate = delegate;
	}

	public abstract String performSelector(long selector, String arg1, String arg2, boolean isPurePython);

	public String performSelector(String selectorName, CallbackPayload payload) {
		return performSelector(selectorForName(selectorName), payload.mArg1, payload.mArg2, false);
	}

	private static native long selectorForName(String selectorName);
}
