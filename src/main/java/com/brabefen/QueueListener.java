/*
 * Declares an empty package-private interface that requires nothing of the classes implementing
 * it.
 */
package com.brabefen;

interface QueueListener {
}
