/*
 * Stand-in for WebSphere's product information class, which no server here provides. Only its
 * presence on the classpath counts: ServerDetector.isWebSphere() looks for it.
 */
package com.ibm.websphere.product;

public class VersionInfo {
}
