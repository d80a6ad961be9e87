/*
 * Stand-in for the iFlytek speech SDK's SpeechError: the error a listener's onCompleted gets (null on success).
 */
package com.iflytek.cloud.speech;

/**
 * Empty here; iFlytek's SpeechError carries an error code and description.
 */
public class SpeechError {
}
