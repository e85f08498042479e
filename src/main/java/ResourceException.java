/**
 * Exception for an error in a resource file.
 */

public final class ResourceException 
	extends RuntimeException {
    
    /**
     * Reads resource.path directly, so a null resource throws NullPointerException.
     */
    public ResourceException(ResourceFile resource, String message) {
        // The resource path prefixes the message.
        super(resource.path + ": " + message);
    }
}
