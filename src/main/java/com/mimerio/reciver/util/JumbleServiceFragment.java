package com.mimerio.reciver.util;

/**
 * A fragment that JumbleServiceProvider registers to reach the current service. Nothing in the
 * app creates one: only its name is needed.
 */
public interface JumbleServiceFragment {
}
