/*
 * Lets a SocketFactory from the com.mysql.jdbc package stand in for the protocol SocketFactory
 * interface. It extends StandardSocketFactory so that only socket creation and the handshake hooks
 * go to the wrapped factory, while the TLS handshake keeps the inherited behaviour.
 */
package com.mysql.jdbc;

import com.dalleren.herochat.libs.mysql.conf.PropertySet;
import com.dalleren.herochat.libs.mysql.log.Log;
import com.dalleren.herochat.libs.mysql.protocol.ServerSession;
import com.dalleren.herochat.libs.mysql.protocol.SocketConnection;
import com.dalleren.herochat.libs.mysql.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory
    implements com.dalleren.herochat.libs.mysql.protocol.SocketFactory {
  /**
   * Set once in the constructor; every connect and hook call goes to this factory.
   */
  SocketFactory socketFactory;

  public SocketFactoryWrapper(SocketFactory legacyFactory) {
    super();
    socketFactory = legacyFactory;
  }

  @Override
  public <T extends Closeable> T connect(
      String hostname, int portNumber, PropertySet pset, int loginTimeout) throws IOException {

    // The socket comes from the wrapped factory with the property set exposed as Properties, and
    // is stored in the inherited rawSocket field.
    rawSocket = socketFactory.connect(hostname, portNumber, pset.exposeAsProperties());
    // Unchecked cast: the caller's expected type must match what the wrapped factory returned, or
    // a ClassCastException surfaces where the result is used.
    return (T) rawSocket;
  }

  @Override
  public <T extends Closeable> T performTlsHandshake(
      SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
    // Goes to the superclass, not the wrapped factory.
    return super.performTlsHandshake(socketConnection, serverSession, log);
  }

  @Override
  public void beforeHandshake() throws IOException {
    socketFactory.beforeHandshake();
  }

  @Override
  public void afterHandshake() throws IOException {
    socketFactory.afterHandshake();
  }
}
