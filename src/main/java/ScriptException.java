/**
 * Exception for an error in a resource file.
 */

public final class ScriptException 
	extends RuntimeException {
    
    public ScriptException(ResourceFile resource, String message) {
        // The resource path prefixes the message.
        super(resource.path + ": " + message);
    }
}
