// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server.callback;

/** Observer of the commands a connection sends. */
public interface ICommandCallback {
    void issuingServerCommand(int key, String commandString);

    void completedServerCommand(int key, long millisecsTaken);

    void receivedServerInfoLine(int key, String infoLine);

    void receivedServerErrorLine(int key, String errorLine);

    void receivedServerMessage(int key, int genericCode, int severityCode, String message);
}
