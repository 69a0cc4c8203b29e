package com.caldario.libs.oralevaluate;

/**
 * Base of the app's text helpers for oral evaluation (see EvaluateTextUtils).
 */
public class SpeechUtils {
}
