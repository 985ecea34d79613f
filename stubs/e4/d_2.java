// Stand-in for FirebaseInstallations: the installation ID cached in a file (c), a new random one when the file is absent.
package e4;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class d_2 implements e_2 {
    public final c_2 c;

    public d_2(c_2 c) {
        this.c = c;
    }

    @Override
    public String a() {
        File file = c.o();
        try {
            if (file.exists()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            String id = UUID.randomUUID().toString();
            Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
