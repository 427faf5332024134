/*
 * Subclass of WorkerIntentService that adds no members of its own.
 */
package com.mivatec.services;

import app.workout2.WorkerIntentService;

public class NokiaDownloadIntentService extends WorkerIntentService {
}
