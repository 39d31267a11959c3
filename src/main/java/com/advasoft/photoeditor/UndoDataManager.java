/*
 * Runs each write on its own thread and counts those still running, so isWorking can report on
 * them or wait until all have finished. The counter and the wait and notify calls share the class
 * lock.
 */
package com.advasoft.photoeditor;

public class UndoDataManager
{
    private static int m_writes;

    public static synchronized void write(final Runnable aWrite) {
        m_writes++;
        new Thread(() -> {
            try {
                aWrite.run();
            }
            finally {
                // This sits in finally so the count drops even if the write throws; otherwise
                // waiters would block for ever.
                done();
            }
        }).start();
    }

    private static synchronized void done() {
        m_writes--;
        UndoDataManager.class.notifyAll();
    }

    // With aWait the caller is blocked until every write is done; without it the answer is at once.
    public static synchronized boolean isWorking(boolean aWait) {
        while (aWait && m_writes > 0) {
            try {
                UndoDataManager.class.wait();
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early, and the result may then still be true.
                break;
            }
        }
        return m_writes > 0;
    }
}
