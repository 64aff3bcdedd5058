package lifecycle;

import api.Operation;

// Holds the fixed notice for calls a connectionless client does not support; the text passed
// to the constructor is not used.
public abstract class ConnectionlessOperation extends Operation
{

    private final String unsupportedMessage;

    public ConnectionlessOperation(String message)
    {
        unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

}
