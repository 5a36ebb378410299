/*
 * Supplies nonces and takes them back when they are released.
 */
package com.ralnevan.global.android.bank.iab;

/**
 * The interface for the classes that hand out and release nonces.
 */
public interface NonceGenerator {
    /**
     * Generates a nonce (a random number used once).
     */
    public abstract long nextNonce();
      
    /**
     * PurchaseVerifier releases the nonce found in signed data it parses.
     */
    public void releaseNonce(long nonce);
}
