/*
 * Keeps one GlobalTransaction per thread in a ThreadLocal and also queues it in a DelayQueue.
 * begin installs ExceptionHandler on the calling thread, creates and binds the transaction and,
 * when the timeout is positive, starts a daemon checker that rolls back transactions whose
 * deadline passes. commit and rollback remove the current transaction from the queue, complete it
 * and unbind it. suspend unbinds it and records it in a shared map; resume, on any thread, accepts
 * only a transaction found in that map and binds it again. The timeout setting is read when a
 * transaction begins.
 */
package com.melvitix.bpf.xact;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

public class GlobalTransactionManager implements TransactionManager, UserTransaction {
  
  private static final Logger LOG = Logger.getLogger(GlobalTransactionManager.class) ;
  
  private final ThreadLocal<Transaction> threadTX = new ThreadLocal<Transaction>();
  
  /**
   * Keys are suspended transactions; resume checks only that a key is present, and the stored
   * timestamp is not read.
   */
  private final Map<Transaction, Long> suspended = new ConcurrentHashMap<Transaction, Long>() ;
  
  /**
   * Holds every begun transaction until commit or rollback removes it or the checker takes it
   * after its deadline.
   */
  private final DelayQueue<GlobalTransaction> delayQueue = new DelayQueue<GlobalTransaction>() ;
  
  private final Runnable delayChecker ;
  
  private Thread delayThread ;
  
  private int timeoutSeconds = 0;

  public GlobalTransactionManager(){
    this.delayChecker = new Runnable(){
      @Override
      public void run() {
        // The checker stops once the queue is empty. It decides so under the lock that begin
        // takes, and clears delayThread, so a later begin starts a new one.
        while(true){
          synchronized (GlobalTransactionManager.this) {
            if(delayQueue.isEmpty()){
              delayThread = null ;
              return ;
            }
          }
          try {
            // Waits at least 3 seconds, or timeoutSeconds when larger, then loops to recheck
            // emptiness. Example: timeoutSeconds 1 waits 3 s per poll.
            long timeout = Math.max(timeoutSeconds, 3) ;
            GlobalTransaction tx = delayQueue.poll(timeout, TimeUnit.SECONDS);
            if(tx != null){
              LOG.debug("Transaction timeout: "+ tx) ;
              try {
                // The rollback runs on the checker thread, but the transaction stays bound to its
                // owning thread; a later commit there finds ROLLEDBACK and throws
                // RollbackException.
                tx.rollback();
              } catch (Exception ex) {
                LOG.error("Transaction rollback exception", ex) ;
              }
            }
          } catch (InterruptedException ex) {
            // An interrupt is only logged; the loop continues, so it does not stop the checker.
            LOG.debug(ex.getMessage(), ex) ;
          }
        }
      }
    } ;
  }

  @Override
  public void begin() throws NotSupportedException, SystemException {
    Thread thread = Thread.currentThread() ;
    
    // For a live thread without its own handler this returns the thread's ThreadGroup. The
    // instanceof check keeps repeated begin calls from wrapping the handler more than once.
    Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler() ;
    if(!(handler instanceof ExceptionHandler)){
       thread.setUncaughtExceptionHandler(new ExceptionHandler(this, handler));
    }
    
    GlobalTransaction transaction = new GlobalTransaction(this.timeoutSeconds) ;
    this.threadTX.set(transaction) ;
    // The transaction is queued before the checker is started, so the checker's first emptiness
    // check sees it.
    this.delayQueue.put(transaction) ;
    
    if(this.timeoutSeconds > 0){
      synchronized (this) {
        // This shares the lock with the checker's exit check, so a checker that has decided to
        // stop has already cleared delayThread; isAlive covers a checker thread that ended in any
        // other way.
        if (delayThread == null || ! delayThread.isAlive()) {
          delayThread = new Thread(this.delayChecker);
          delayThread.setName("transaction-timeout-checker") ;
          delayThread.setDaemon(true);
          delayThread.start();
          LOG.debug(delayThread) ;
        }
      }
    }
  }

  @Override
  public void commit() throws HeuristicMixedException,
      HeuristicRollbackException, IllegalStateException, RollbackException,
      SecurityException, SystemException {
    
    Transaction transaction = this.getTransaction();
    if(transaction == null)
    {
      throw new IllegalStateException("No transaction") ;
    }
    // The transaction is taken out of the queue before it is committed, so the checker cannot roll
    // it back mid-commit; if the checker already took it, nothing is found.
    Iterator iter = delayQueue.iterator();
    while(iter.hasNext()){
      Object item = iter.next() ;
      if(item.equals(transaction)){
        iter.remove();
        break ;
      }
    }
    transaction.commit();
    // Reached only if commit returns; when commit throws, for example with RollbackException, the
    // transaction stays bound to the thread.
    this.threadTX.set(null) ;
  }

  @Override
  public void rollback() throws IllegalStateException, SecurityException,
      SystemException {
    Transaction transaction = this.getTransaction();
    if(transaction == null)
    {
      throw new IllegalStateException("No transaction") ;
    }
    Iterator iter = delayQueue.iterator() ;
    while(iter.hasNext()){
      Object item = iter.next() ;
      if(item.equals(transaction)){
        iter.remove();
        break ;
      }
    }
    transaction.rollback();
    this.threadTX.set(null);
  }

  @Override
  public void setRollbackOnly() throws IllegalStateException, SystemException {
    Transaction tx = getTransaction();
    if(tx == null)
    {
      throw new IllegalStateException("No transaction") ;
    }
    tx.setRollbackOnly();
  }

  @Override
  public int getStatus() throws SystemException {
    Transaction tx = this.getTransaction();
    if(tx == null)
    {
      // With no bound transaction the status is reported instead of an exception being thrown.
      return Status.STATUS_NO_TRANSACTION ;
    }
    return tx.getStatus();
  }

  @Override
  public Transaction getTransaction() throws SystemException {
    return threadTX.get();
  }

  @Override
  public void setTransactionTimeout(int seconds) throws SystemException {
    // Only transactions begun afterwards use the new value, and begin starts the checker only when
    // it is positive.
    this.timeoutSeconds = seconds ;
  }
  

  public Transaction suspend() throws SystemException {
    Transaction tx = this.getTransaction() ;
    if(tx == null)
    {
      return null ;
    }
    ((GlobalTransaction)tx).suspend();
    // The transaction stays in the delay queue while suspended, so its timeout keeps running.
    this.suspended.put(tx, System.currentTimeMillis()) ;
    this.threadTX.set(null);
    return tx;
  }
  
  public void resume(Transaction tx) 
  throws   IllegalStateException, 
           InvalidTransactionException,
           SystemException
  {
    // remove makes each suspension resumable only once; a second resume of the same transaction
    // throws InvalidTransactionException.
    Long timestamp = this.suspended.remove(tx) ;
    if( timestamp == null )
    {
      throw new InvalidTransactionException() ;
    }
    ((GlobalTransaction)tx).resume();
    this.threadTX.set(tx);
  }
}
