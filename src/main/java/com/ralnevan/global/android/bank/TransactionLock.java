package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.support.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * This class will allow only one transaction to happen at a time.
 * 
 */
@PrivateAPI
public class TransactionLock {
    /**
     * Created on the first lock call with a single permit, so at most one holder at a time.
     */
    private static Semaphore semaphore;
    private static String lockOwner = "";
    /**
     * The timer of the lock now held. unlock cancels it.
     */
    private static Timer timer;

    /**
     * Attempt to acquire a lock
     * 
     * @return returns true if lock is acquired, false if lock is not acquired
     */
    public static synchronized boolean lock() {
        Logger.debug("TransactionLock", "Trying to lock TransactionLock");

        if (semaphore == null) {
            semaphore = new Semaphore(1, false);
        }

        // tryAcquire does not block, so lock returns false at once when the permit is taken.
        if (semaphore.availablePermits() > 0) {
            if (semaphore.tryAcquire()) {
                Logger.debug("TransactionLock", "Locked TransactionLock");

                // 10 second timer to unlock the Transaction lock
                // in case unlock is never called
                final Timer lockTimer = new Timer();
                timer = lockTimer;
                lockTimer.schedule(new TimerTask() {

                    // Runs 10000 ms (10 s) after the lock unless unlock came first. A timer whose
                    // lock was already released leaves a later caller's lock alone.
                    @Override
                    public void run() {
                        synchronized (TransactionLock.class) {
                            if (timer == lockTimer) {
                                Logger.debug("TransactionLock", "Unlocking TransactionLock");
                                unlock();
                            }
                        }
                    }

                }, 10000);

                return true;
            }
        }

        Logger.debug("TransactionLock", "Failed to lock TransactionLock");
        return false;
    }

    /**
     * unlock the lock
     * 
     * @return returns true if the lock is unlocked, otherwise, false
     */
    public static synchronized boolean unlock() {
        // Stops the permit count going above 1. An extra unlock returns false and changes nothing.
        if (semaphore == null || semaphore.availablePermits() == 1) {
            Logger.error("TransactionLock", "Tried to unlock TransactionLock without locking first");
            return false;
        }
        semaphore.release();
        timer.cancel();
        timer = null;

        return true;
    }

    /**
     * @param owner
     *            the owner of the lock
     */
    public static void setLockOwner(String owner) {
        // Only stored. lock and unlock never read or clear the owner.
        lockOwner = owner;
    }

    /**
     * @return returns the owner of the lock
     */
    public static String getLockOwner() {
        return lockOwner;
    }
}
