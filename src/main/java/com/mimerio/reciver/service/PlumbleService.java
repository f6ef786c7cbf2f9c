package com.mimerio.reciver.service;

/**
 * The service that JumbleServiceProvider hands to its fragments. Nothing in the app starts it:
 * only its name is needed.
 */
public class PlumbleService {
}
