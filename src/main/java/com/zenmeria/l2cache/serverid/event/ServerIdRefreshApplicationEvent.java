/*
 * Event that carries a newly allocated server id; the server-id configuration publishes it after
 * each allocation, and the id cannot change afterwards.
 */
package com.zenmeria.l2cache.serverid.event;

import org.springframework.context.ApplicationEvent;

public class ServerIdRefreshApplicationEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;
	private final Integer serverId;
	
	public ServerIdRefreshApplicationEvent(Object source, Integer serverId) {
		super(source);
		this.serverId = serverId;
	}

	public Integer getServerId() {
		return serverId;
	}

}
