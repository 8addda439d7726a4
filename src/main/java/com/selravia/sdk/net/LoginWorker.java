/*
 * Dc7Client subclass that records its constructing thread and makes stop() call release().
 */
package com.selravia.sdk.net;

public class LoginWorker extends Dc7Client {
	private static final long serialVersionUID = -1315311635101480047L;
	
	public LoginWorker( String name ) {
		super(name);
		thread = Thread.currentThread();
	}
	@Override
	public void stop() {
		release();
	}
	
}
