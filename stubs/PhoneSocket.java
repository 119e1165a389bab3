/*
 * Stand-in for the phone's own socket connection, under MicroEmulator. A MIDP SocketConnection's
 * output stream, when closed, shuts down only the sending side, so the reply can still be read;
 * MicroEmulator's closes the whole socket. This one shuts down the output alone. MicroEmulator loads
 * it for the scheme socket with its option --impl stubs.PhoneSocket.
 */
package stubs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import javax.microedition.io.Connection;
import org.microemu.cldc.socket.SocketConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneSocket extends ConnectorAdapter implements ImplementationInitialization {
    @Override
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("socket", this);
    }

    @Override
    public void notifyMIDletStart() {
    }

    @Override
    public void notifyMIDletDestroyed() {
    }

    // name: socket://host:port
    @Override
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.lastIndexOf(':');
        return new SocketConnection(name.substring("socket://".length(), colon), Integer.parseInt(name.substring(colon + 1))) {
            @Override
            public OutputStream openOutputStream() throws IOException {
                return new FilterOutputStream(socket.getOutputStream()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        flush();
                        socket.shutdownOutput();
                    }
                };
            }
        };
    }
}
