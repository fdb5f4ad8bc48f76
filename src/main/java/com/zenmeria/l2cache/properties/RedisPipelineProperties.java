/*
 * Binds the spring.l2cache settings: whether pipelining is on, which is off unless set, and the
 * number of work threads, which stays null when not configured.
 */
package com.zenmeria.l2cache.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * pipeline配置
 *
 */
@ConfigurationProperties("spring.l2cache")
public class RedisPipelineProperties {
	/**
	 *  是否启用pipeline
	 */
	private boolean pipeEnabled = false;
	/**
	 *  工作线程数
	 */
	private Integer workThreadNum;

	public boolean isPipeEnabled() {
		return pipeEnabled;
	}

	public void setPipeEnabled(boolean pipeEnabled) {
		this.pipeEnabled = pipeEnabled;
	}

	public Integer getWorkThreadNum() {
		return workThreadNum;
	}

	public void setWorkThreadNum(Integer workThreadNum) {
		this.workThreadNum = workThreadNum;
	}

}
