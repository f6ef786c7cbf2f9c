package com.mimerio.reciver.util;

import com.mimerio.reciver.service.PlumbleService;

/**
 * Interface describing what fragments need to communicate with the current service.
 */
public interface JumbleServiceProvider {
	/**
	 * Fragments register and unregister themselves here to reach the current service.
	 */
	void addServiceFragment(JumbleServiceFragment fragment);
	void removeServiceFragment(JumbleServiceFragment fragment);
	PlumbleService getService();
}
