package org.ellaria.common.cli;

import java.rmi.RemoteException;

/**
 * A client of a remote server: it logs in before the action and out after it.
 */
public abstract class AbstractRemoteClient extends CliClient {
    /**
     * A request to the server failed.
     */
    public static class RemoteRestException extends Exception {
        boolean printed = false;

        public RemoteRestException(String message) {
            super(message);
        }
    }

    /**
     * The server answered that the resource does not exist.
     */
    public static class RemoteResourceNotFoundException extends RemoteRestException {
        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    protected abstract void serviceLogin() throws ClientException, RemoteRestException;

    protected abstract void serviceLogout() throws RemoteRestException;

    @Override
    protected String serviceRequest(String action) throws ClientException, RemoteException, RemoteRestException {
        serviceLogin();
        try {
            return handleRequest(action);
        } finally {
            serviceLogout();
        }
    }
}
