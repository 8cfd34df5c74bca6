/*
 * Implements a JTA transaction over XA resources. enlistResource starts each resource on a fresh
 * Xid; commit ends, prepares and commits every resource, while rollback ends each with TMFAIL and
 * rolls it back. Registered Synchronizations are notified before and after completion, with
 * failures only logged. Status moves from ACTIVE through COMMITTING to COMMITTED or through
 * ROLLING_BACK to ROLLEDBACK; setRollbackOnly makes commit roll back instead. As a Delayed it
 * carries a deadline fixed at construction, which lets the manager's DelayQueue release it once
 * the timeout passes, and cleanSynchronization drops resources and synchronizations after
 * completion.
 */
package com.melvitix.bpf.xact;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

public class GlobalTransaction implements Transaction, Delayed {
  
  private static final Logger LOG = Logger.getLogger(GlobalTransaction.class) ;
  
  /**
   * Deadlines are kept relative to this origin; only differences of nanoTime values are
   * meaningful, so the absolute value does not matter.
   */
  private static final long NANO_ORIGIN = System.nanoTime();
  
  private int status = Status.STATUS_ACTIVE ;
  
  /**
   * Absolute deadline in nanoseconds on the now() scale, set once in the constructor.
   */
  private long time ;
  
  private boolean pause = false ;
  
  /**
   * A LinkedHashSet notifies synchronizations in registration order and drops one that equals an
   * already registered entry.
   */
  private Set<Synchronization> synchronizations = new LinkedHashSet<Synchronization>() ;
  
  /**
   * Each resource maps to the Xid it was started with. HashMap iteration order is unspecified, so
   * commit and rollback visit resources in no particular order.
   */
  private Map<XAResource, Xid> resources = new HashMap<XAResource, Xid>() ;
  
  private static long now() {
      return System.nanoTime() - NANO_ORIGIN;
  }
 
  /**
   * Example: timeoutSeconds 30 puts the deadline 30,000,000,000 ns after now(); 0 makes the
   * deadline now, so getDelay is already zero or negative.
   */
  public GlobalTransaction(int timeoutSeconds) {
    this.time = now() + (TimeUnit.SECONDS.toNanos(timeoutSeconds));
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException,
      HeuristicRollbackException, SecurityException,
      IllegalStateException, SystemException {
    // Any status other than the three handled here, such as one already COMMITTED, skips straight
    // to cleanSynchronization without error.
    if(status == Status.STATUS_MARKED_ROLLBACK){
      this.rollback();
      throw new RollbackException("Transaction is marked rollback") ;
    }else if(status == Status.STATUS_ROLLEDBACK){
      throw new RollbackException("Transaction is rolledback") ;
    }else if (status == Status.STATUS_ACTIVE) {
      status = Status.STATUS_COMMITTING ;
      try {
        this.notifyBeforeCompletion();
        for(XAResource resource : this.resources.keySet()){
          Xid xid = this.resources.get(resource) ;
          // The branch must be ended with TMSUCCESS before it can be prepared.
          resource.end(xid, XAResource.TMSUCCESS) ;
          // Each resource is committed two-phase after its own prepare, and only when prepare
          // returns XA_OK. If an XAException is thrown, status stays STATUS_COMMITTING and nothing
          // is cleared.
          int ret = resource.prepare(xid) ;
          // A read-only vote (XA_RDONLY) means the branch has nothing to commit, so it is skipped.
          if (ret == XAResource.XA_OK) {
            resource.commit(xid, false) ; //false: the branch is prepared
          }
        }
        status = Status.STATUS_COMMITTED ;
        this.notifyAfterCompletion(Status.STATUS_COMMITTED);
      } catch (XAException ex) {
        this.notifyAfterCompletion(Status.STATUS_UNKNOWN);
        if(LOG.isDebugEnabled())
        {
          LOG.debug(ex.getMessage(), ex);
        }
        // Only the XA message is kept; the XAException is not attached as the cause.
        throw new SystemException(ex.getMessage());
      }
    }
    this.cleanSynchronization() ;
  }
  
  @Override
  public boolean delistResource(XAResource xar, int flag)
      throws IllegalStateException, SystemException {
    
    if(LOG.isDebugEnabled()){
      LOG.debug("delist Resource: "+ xar + ", flag: " + flag);
    }
    try{
      // end is called with the caller's flag only for an enlisted resource. If end throws, the
      // resource stays enlisted and the SystemException carries the XA error code. The result is
      // true only when the resource was enlisted.
      Xid xid = resources.get(xar) ;
      if(xid != null)
      {
        xar.end(xid, flag) ;
      }
    }catch(XAException ex){
      throw new SystemException(ex.errorCode);
    }
    return this.resources.remove(xar) != null ;
  }

  @Override
  public boolean enlistResource(XAResource xar) throws RollbackException,
      IllegalStateException, SystemException {

    if(LOG.isDebugEnabled()){
      LOG.debug("enlist Resource: "+ xar);
    }

    // Each enlistment, including a repeated one for the same resource, gets a new Xid.
    Xid xid = GlobalXid.getUniqueXid(100);
    
      try {
        // start is called only while ACTIVE; in any other status the resource is recorded but not
        // started. While suspended the flag is TMSUSPEND, otherwise TMNOFLAGS.
        if(status == Status.STATUS_ACTIVE)
          xar.start(xid, !pause ? XAResource.TMNOFLAGS : XAResource.TMSUSPEND);
      } catch (XAException ex) {
        if(LOG.isDebugEnabled())
        {
          LOG.debug(ex.getMessage(), ex);
        }
        throw new SystemException(ex.getMessage());
      }
      // Both branches store the resource; a second, different resource triggers a warning, and
      // re-enlisting a known resource just replaces its Xid.
      if(resources.isEmpty()){
        resources.put(xar, xid) ; //Insert
      }else{
        if(resources.get(xar) == null)
        {
          LOG.warn("More than one datasource in a transaction.") ;
        }
        resources.put(xar, xid) ;
      }
    return true;
 }
  
  @Override
  public int getStatus() throws SystemException {
    return status ;
  }

  @Override
  public void registerSynchronization(Synchronization sync)
      throws RollbackException, IllegalStateException, SystemException {
    if(LOG.isDebugEnabled()){
      LOG.debug("Register sync: "+ sync) ;
    }
    // add returns false when an equal synchronization is already registered; that duplicate is
    // logged and otherwise ignored.
    boolean added = this.synchronizations.add(sync) ;
    if( ! added){
      LOG.info("Synchronization " + sync + " already registered") ;
    }
  }

  @Override
  public void rollback() throws IllegalStateException, SystemException {
    // Rolling back twice is a no-op; rolling back after completion throws. Any other status,
    // including ACTIVE and MARKED_ROLLBACK, goes on to the rollback.
    if(status == Status.STATUS_ROLLEDBACK){
      throw new IllegalStateException("Transaction rolledback") ;
    }else if(status == Status.STATUS_COMMITTED){
      throw new IllegalStateException("Transaction committed") ;
    }else if(status == Status.STATUS_ROLLING_BACK){
      ; //rollback twice
    }else{
      try{
        status = Status.STATUS_ROLLING_BACK ;
        this.notifyBeforeCompletion();
        // Holds the last forget failure, so when several resources fail, only the final one's
        // error is reported.
        XAException failure = null ;
        for(XAResource resource : this.resources.keySet()){
          Xid xid = this.resources.get(resource) ;
          // If rollback fails, forget is tried. If forget fails too, the other resources are still
          // rolled back, and then a SystemException follows with status left ROLLING_BACK, as it
          // does when end throws, which stops the loop.
          resource.end(xid, XAResource.TMFAIL) ;
          try {
            resource.rollback(xid) ;
          } catch (XAException e) {
            try {
              resource.forget(xid);
            } catch (XAException ex) {
              System.err.println("rollback/forget failed: " + ex.errorCode) ;
              failure = ex ;
            }
          }
        }
        if(failure != null){
          throw failure ;
        }
        status = Status.STATUS_ROLLEDBACK ;
        this.notifyAfterCompletion(Status.STATUS_ROLLEDBACK);
        if(LOG.isTraceEnabled()){
          LOG.trace("Transaction is rolledback") ;
        }
      }catch(Exception e){
        // A second rollback after this point hits the ROLLING_BACK branch, which only clears
        // resources and synchronizations.
        this.notifyAfterCompletion(Status.STATUS_UNKNOWN);
        throw new SystemException(e.getMessage()) ;
      }
    }
    this.cleanSynchronization() ;
  }

  @Override
  public void setRollbackOnly() throws IllegalStateException, SystemException {
    // Sets the status unconditionally; a later commit then rolls back and throws
    // RollbackException.
    status = Status.STATUS_MARKED_ROLLBACK ;
  }
  
  @Override
  public long getDelay(TimeUnit unit) {
    // Positive before the deadline and negative after it. Example: 2 s left gives 2000 in
    // MILLISECONDS.
    return unit.convert(this.time - now(), TimeUnit.NANOSECONDS);
  }

  @Override
  public int compareTo(Delayed other) {
    if(this == other){
        return 0 ;
    }
    long nano1 = getDelay(TimeUnit.NANOSECONDS);
    long nano2 = other.getDelay(TimeUnit.NANOSECONDS);
    // Explicit comparisons avoid the overflow that subtracting two long delays could cause.
    return (nano1 == nano2)? 0 : ((nano1 < nano2)? -1 : 1) ;
  }
  
  /**
   * Each callback's failure is caught and logged, so one failing synchronization neither stops the
   * others nor aborts completion.
   */
  private void notifyBeforeCompletion(){
    for(Synchronization sync : this.synchronizations){
      try {
        sync.beforeCompletion();
      } catch (Throwable t) {
        LOG.info("Exception calling user Synchronization", t);
      }
    }
  }
  private void notifyAfterCompletion(int status){
    for (Synchronization sync : this.synchronizations) {
      try {
        sync.afterCompletion(status);
      } catch (Throwable t) {
        LOG.info("Exception calling user Synchronization", t);
      }
    }
  }
  
  /**
   * Clears enlisted resources as well as synchronizations, so a later commit or rollback on this
   * object touches no resource.
   */
  protected void cleanSynchronization(){
    this.resources.clear();
    this.synchronizations.clear();
  }
  /**
   * The flag only changes the start flag used by later enlistResource calls.
   */
  protected void suspend(){
    this.pause = true ;
  }
  protected void resume(){
    this.pause = false ;
  }
}
