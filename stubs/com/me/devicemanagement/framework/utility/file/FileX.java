// Stand-in for the maker's utility library: file helper.
package com.me.devicemanagement.framework.utility.file;

import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * A file path with copy, rewrite and block-replace helpers.
 */
public class FileX extends File {
    /**
     * A relative path resolves against the server home.
     */
    public FileX(String path) {
        super(new File(path).isAbsolute() ? null : FolderX.SERVER_HOME(), path);
    }

    public FileX(File parent, String name) {
        super(parent, name);
    }

    /**
     * Returns true when the file existed and was deleted.
     */
    public boolean deleteIfExists() {
        return exists() && delete();
    }

    /**
     * Copies this file to the target, replacing the target.
     */
    public void pasteTo(FileX target) throws IOException {
        Files.copy(toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Replaces the lines between each start line (isStart) and the next line that ends it
     * (isEnd(startLine, line)) with the text replacement(startLine, endLine). Both marker lines are
     * kept, so the same file can be rewritten again. A block without an end line is an
     * IOException and leaves the file untouched. The file's line separator is kept.
     */
    public void replaceLinesWithin(Predicate<String> isStart, BiPredicate<String, String> isEnd,
            BiFunction<String, String, String> replacement) throws IOException {
        final String content = Files.readString(toPath());
        final String separator = content.contains("\r\n") ? "\r\n" : "\n";
        final List<String> lines = content.lines().toList();
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            final String start = lines.get(i);
            result.add(start);
            if (isStart.test(start)) {
                int end = i + 1;
                while (end < lines.size() && !isEnd.test(start, lines.get(end))) {
                    end++;
                }
                if (end == lines.size()) {
                    throw new IOException("No end marker for \"" + start.trim() + "\" (line " + (i + 1) + ") in " + this);
                }
                result.addAll(replacement.apply(start, lines.get(end)).lines().toList());
                result.add(lines.get(end));
                i = end;
            }
        }
        Files.writeString(toPath(), String.join(separator, result) + (content.endsWith("\n") ? separator : ""));
    }

    /**
     * Overwrites the file with what the body writes; the writer is closed afterwards.
     */
    public <X extends Exception> void write(ThrowableConsumer<? super Writer, X> body) throws IOException, X {
        try (Writer writer = Files.newBufferedWriter(toPath())) {
            body.accept(writer);
        }
    }
}
