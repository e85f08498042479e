/*
 * Reads a packed resource archive found through getResourceAsStream: a 4-byte header, an index of
 * fixed 32-byte entries, then data. The constructor opens the archive once, checks the header,
 * loads every entry's name, size and offset, and closes the stream. openEntry later opens a fresh
 * stream and skips ahead to one entry's data, so each call returns an independent stream that the
 * caller must close. Read and format failures surface as ResourceException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceFile {
    /**
     * Header bytes compared one by one before the index is read; any mismatch stops loading.
     */
    private static byte[] magic = {77, 73, 82, 70};
    /**
     * One 24-byte scratch buffer is reused for every entry's name field, so the index must be read
     * sequentially.
     */
    private byte[] entryBuffer;
    final String path;
    private String[] names;
    private int[] sizes;
    private int[] offsets;

    /**
     * No path is set and nothing is read, so names stays null and openEntry cannot be used.
     */
    ResourceFile() {
        this.entryBuffer = new byte[24];
        this.path = null;
    }

    private final void checkHeader(final DataInputStream dataInputStream) {
        for (int i = 0; i < ResourceFile.magic.length; ++i) {
            try {
                if (dataInputStream.readByte() != ResourceFile.magic[i]) {
                    throw new ResourceException(this, "Invalid resource header");
                }
            }
            catch (IOException ex) {
                throw new ResourceException(this, "Error while reading resource header");
            }
        }
    }

    private final void readIndex(final DataInputStream dataInputStream) {
        try {
            final int n;
            // The first int is the index length in bytes; each entry takes 24 name bytes plus a
            // 4-byte size and a 4-byte offset, so dividing by 32 gives the entry count.
            if ((n = dataInputStream.readInt() / 32) <= 0) {
                throw new ResourceException(this, "Invalid number of index entries: " + n);
            }
            this.names = new String[n];
            this.sizes = new int[n];
            this.offsets = new int[n];
            for (int i = 0; i < n; ++i) {
                this.readEntry(dataInputStream, i);
            }
        }
        catch (IOException ex) {
            throw new ResourceException(this, "Error while reading resource index");
        }
    }

    private final void readEntry(final DataInputStream stream, final int i) throws IOException {
        final byte[] array = this.entryBuffer;
        final int length = this.entryBuffer.length;
        int n = 0;
        // read may return fewer bytes than asked, so the loop repeats until all 24 are in; end of
        // stream returns -1 and becomes an IOException.
        while (n < length) {
            final int read = stream.read(array, n, length - n);
            n += read;
            if (read < 0 || n > length) {
                throw new IOException();
            }
        }
        // entry names are stored with every byte inverted and end at the first zero
        int index;
        for (index = 0; index < 24; ++index) {
            array[index] ^= 0xFF;
            if (array[index] == 0) {
                break;
            }
        }
        // The name uses the platform default charset and stops at the terminator, or uses all 24
        // bytes when there is none.
        this.names[i] = new String(array, 0, index);
        this.sizes[i] = stream.readInt();
        this.offsets[i] = stream.readInt();
    }

    private final DataInputStream openStream() {
        final InputStream resourceAsStream;
        // The path is resolved relative to this class, and a missing resource fails at
        // construction.
        if ((resourceAsStream = this.getClass().getResourceAsStream(this.path)) == null) {
            throw new ResourceException(this, "Can't open resource file");
        }
        return new DataInputStream(resourceAsStream);
    }

    private final void checkIndex(final int n) {
        // Valid indexes run from 0 to the entry count minus one.
        if (n >= 0 && n < this.names.length) {
            return;
        }
        throw new ResourceException(this, "Invalid resource entry index: " + n);
    }

    public ResourceFile(final String path) {
        this.entryBuffer = new byte[24];
        this.path = path;
        // The stream is closed in the finally block even if header or index checks throw, and
        // close errors are ignored.
        final DataInputStream openStream = this.openStream();
        try {
            this.checkHeader(openStream);
            this.readIndex(openStream);
        }
        finally {
            try {
                openStream.close();
            }
            catch (IOException ex) {}
        }
    }

    public final String[] getNames() {
        return this.names;
    }

    public final DataInputStream openEntry(final int n) {
        this.checkIndex(n);
        // Offsets count from the start of the archive, so a new stream is opened for each entry
        // rather than reusing one.
        final DataInputStream openStream = this.openStream();
        try {
            // The number of bytes skipped is this entry's offset, so the stream returned starts at
            // the entry's data.
            final int n2 = this.offsets[n];
            int n4 = 0;
            while (n4 < n2) {
                final int n5 = (int)openStream.skip(n2 - n4);
                n4 += n5;
                if (n5 < 0 || n4 > n2) {
                    throw new IOException();
                }
            }
        }
        catch (IOException ex) {
            throw new ResourceException(this, "Can't seek to resource data");
        }
        // The stream is left open at the entry's first byte, and the caller owns and closes it.
        return openStream;
    }
}
