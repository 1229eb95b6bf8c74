package n8;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileCopier {
  private FileCopier() {}

  /** Copies the bytes as they are, replacing the target and making its missing parent folders. */
  public static void copy(File source, File target) throws IOException {
    File directory = target.getParentFile();
    if (directory != null) directory.mkdirs();
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
