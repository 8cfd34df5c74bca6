package com.melvitix.bpf.session;

import com.melvitix.bpf.cache.DelayCache;
import com.melvitix.bpf.cache.DelayEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class SessionObserver implements Runnable {
  
  private static final Logger LOG = Logger.getLogger(SessionObserver.class) ;
 
  private static final DelayCache<String, Session> sessions = new DelayCache<String, Session>();
  
  private static final List<SessionListener> listeners = new ArrayList<SessionListener>() ;
  
  static {
    // This is a comma-separated list of class names, each needing a public no-argument
    // constructor. Names are trimmed, and a class that fails to load is logged and skipped.
    String classes = System.getProperty("bpf.session.listeners") ;
    if(classes != null && classes.length() > 0)
    {
      String[] array = classes.trim().split("\\s*,\\s*") ;
      for(String className : array)
      {
        try {
          Class clazz = Class.forName(className) ;
          SessionListener listener = (SessionListener) clazz.newInstance() ;
          listeners.add(listener) ;
        } catch (Exception ex) {
          LOG.error(ex) ;
        }
      }
    }
    
    // Started once, when the class loads. It is a daemon thread, so it never keeps the JVM alive.
    Thread  daemonThread = new Thread(new SessionObserver());
    daemonThread.setDaemon(true);
    daemonThread.setName("session-observer") ;
    daemonThread.start() ;
  }
  
  public static Session getSession()
  {
    // Returns the session stored in the log4j MDC under "session", or null if none was stored.
    return (Session) MDC.get("session") ;
  }
  public static Session getSession(String sessionId)
  {
    return sessions.get(sessionId) ;
  }
 
  protected static void putSession(Session session)
  {
    if(session.getTimeout() > 0)
    {
      sessions.put(session.getId(), session, session.getTimeout(), TimeUnit.MILLISECONDS) ;
    }
    for(SessionListener listener : listeners){
      listener.sessionCreated(session) ;
    }
  }
  protected static void removeSession(Session session){
    sessions.remove(session.getId()) ;
    for(SessionListener listener : listeners){
      listener.sessionDestroy(session) ;
    }
  }
  protected static void updateSession(Session session){
    sessions.remove(session.getId()) ;
    // As in putSession, a timeout of zero or less keeps the session out of the expiry cache.
    if(session.getTimeout() > 0)
    {
      sessions.put(session.getId(), session, session.getTimeout(), TimeUnit.MILLISECONDS) ;
    }
  }
  
  @Override
  public void run() {
    try
    {
      while(true)
      {
        DelayEntry<String, Session> entry = sessions.take(30*1000) ;
        // A null entry means nothing expired this round, so keep waiting.
        if(entry == null)
        {
          continue ;
        }
        Session session = entry.value ;
        if(LOG.isTraceEnabled()){
          LOG.trace("Session "+ session.getId() +" expired") ;
        }
        // Expiry listeners run before close, so fields and attributes are still readable. close
        // then also fires sessionDestroy. A listener's failure is logged, and the thread goes on
        // with the next session.
        try {
          for(SessionListener listener : listeners){
            listener.sessionExpired(session) ;
          }
          session.close();
        } catch (RuntimeException ex) {
          LOG.error("Session "+ session.getId() +" expiry failed", ex) ;
        }
      }
    }catch(InterruptedException ex){
      // An interrupt ends expiry handling for good, and nothing here starts the thread again.
      return ;
    }
  }

}
