/*
 * Callbacks fired when a session is created, expires or is destroyed.
 */
package com.melvitix.bpf.session;

public interface SessionListener {
  
  public void sessionCreated(Session session) ;
  
  public void sessionExpired(Session session) ;
  
  public void sessionDestroy(Session session) ;
}
