/*
 * Stand-in for the Fetch download library (not served here): a small working replacement that
 * downloads each Request URL to its file on background threads and reports on the main looper.
 */
package com.tonyodev.fetch2;

public enum Error { REQUEST_NOT_SUCCESSFUL, CONNECTION_FAILED }
