/*
 * Uncaught-exception handler that GlobalTransactionManager.begin installs on a thread: it logs the
 * throwable, rolls back whatever transaction the manager still binds to that thread, and then
 * passes the exception to the handler it replaced.
 */
package com.melvitix.bpf.xact;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final Logger LOG = Logger.getLogger(ExceptionHandler.class) ;
  
  private final TransactionManager manager ;
  
  private Thread.UncaughtExceptionHandler handler ;
  
  protected ExceptionHandler(TransactionManager manager){
    this.manager = manager ;
  }
  
  protected ExceptionHandler(TransactionManager manager, Thread.UncaughtExceptionHandler original){
    this.manager = manager ;
    this.handler = original ;
  }
  
  public Thread.UncaughtExceptionHandler getOriginal(){
    return handler ;
  }
  @Override
  public void uncaughtException(Thread t, Throwable e) {
    if(e != null){
      LOG.error("Uncaught exception, Transaction will rollback automaticaly", e) ;
    }
    try
    {
      // The handler runs on the failing thread, so getTransaction sees that thread's transaction.
      // If rollback throws SystemException, it is rethrown unchecked and the replaced handler is
      // not called.
      while(manager.getTransaction() != null){
        manager.rollback();
      }
    } catch (SystemException ex) {
      throw new RuntimeException(ex) ;
    } 
    
    if(handler != null){
      handler.uncaughtException(t, e);
    }
  }

}
