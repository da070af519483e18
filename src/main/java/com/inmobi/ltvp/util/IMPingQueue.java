/*
 * A process-wide FIFO queue of ping URLs, drained by one worker thread at a time. processPing
 * appends a URL and starts a worker when none is marked as sending. The worker removes and pings
 * URLs in order until isEmpty reports true.
 */
package com.inmobi.ltvp.util;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class IMPingQueue extends Vector<String> {
	
	private static final long serialVersionUID = -3597193333384505319L;

	private static IMPingQueue instance;

	private AtomicBoolean sending = new AtomicBoolean(false);

	private String eventUrl = "http://events.example/storm/v1/event";

	private String actionUrl = "http://actions.example/magneto/v1/action.xml";

	public static synchronized IMPingQueue getInstance() {
		if (instance == null) {
			instance = new IMPingQueue();
		}
		return instance;
	}

	public synchronized void processPing(String url) {
		add(url);
		if (!sending.get()) {
			sending.set(true);
			new Thread() {
				@Override
				public void run() {
					while (!isEmpty()) {
						IMAppUtils.asyncPingInternal(remove(0));
					}
				}
			}.start();
		}

	}

	@Override
	public synchronized boolean isEmpty() {

		boolean status = super.isEmpty();

		if (status) {
			// Clearing the flag here, under the same lock as processPing, lets the next
			// processPing start a fresh worker.
			sending.set(false);
		}
		return status;
	}

	public String getEventUrl() {
		return eventUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	private void setEventUrl(String eventUrl) {
		this.eventUrl = eventUrl;
	}

	private void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
}
