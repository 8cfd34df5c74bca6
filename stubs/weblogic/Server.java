/*
 * Stand-in for the WebLogic server's main class, which no server here provides. Only its presence
 * on the classpath counts: ServerDetector.isWebLogic() looks for it.
 */
package weblogic;

public class Server {
}
