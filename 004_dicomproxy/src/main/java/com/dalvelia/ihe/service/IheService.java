package com.dalvelia.ihe.service;

/**
 * A service of the program, created by its IheServiceConstr and run until the program stops.
 */
public interface IheService {

	public void start() throws Exception;

	public void stop();

	public void pause();

	public void force();

	public void waitForIdle() throws InterruptedException;
}
