/*
 * Turns an R.java source into two aapt resource files: each int field gets a public.xml entry with
 * its id in hex, and each field in the id class is also declared in ids.xml. The file is read line
 * by line, and the most recent "class X {" header sets the type of the fields that follow it. A
 * non-id field is kept only when defined() finds it in the res directory. defined() searches text
 * that valuesText builds once from every values XML file. wrap frames both lists as resources
 * documents, which are written to the output directory.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build helper: writes public.xml and ids.xml from the committed R.java so that aapt v1 assigns the same ids.
 * usage: PinIds R.java res-dir out-values-dir
 * Every id is pinned and declared (aapt v1 checks public.xml before it reads the layouts); any other entry is
 * pinned only where res-dir defines it. styleable is skipped: its arrays are built from attr ids.
 */
public class PinIds {
    public static void main(String[] args) throws IOException {
        Path res = Paths.get(args[1]);
        String values = valuesText(res);
        List<String> pub = new ArrayList<>(), ids = new ArrayList<>();
        String type = null;
        // Only decimal initializers match, as in "int logo = 2131230720;", which is written out as
        // id "0x7f080000".
        Pattern cls = Pattern.compile("class (\\w+)\\s*\\{"), field = Pattern.compile("\\bint (\\w+)\\s*=\\s*(\\d+);");
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            Matcher m = cls.matcher(line);
            if (m.find()) {
                type = m.group(1);
                continue;
            }
            m = field.matcher(line);
            // Skips lines before any class header, fields of the outer R class and fields of
            // styleable, so no field is pinned without a type.
            if (!m.find() || type == null || type.equals("R") || type.equals("styleable")) continue;
            String name = m.group(1);
            // Id fields go into both files: they are declared in ids.xml and also pinned in
            // public.xml.
            if (type.equals("id")) ids.add("    <item type=\"id\" name=\"" + name + "\"/>");
            else if (!defined(res, values, type, name)) continue;
            pub.add(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>", type, name, Long.parseLong(m.group(2))));
        }
        Path out = Paths.get(args[2]);
        Files.createDirectories(out);
        Files.write(out.resolve("public.xml"), wrap(pub), StandardCharsets.UTF_8);
        Files.write(out.resolve("ids.xml"), wrap(ids), StandardCharsets.UTF_8);
        System.out.println("pinned " + pub.size() + " entries (" + ids.size() + " ids)");
    }

    static boolean defined(Path res, String values, String type, String name) throws IOException {
        // valuesText collapsed all whitespace to single spaces, so this substring matches even
        // when a tag was split across lines in the source XML.
        if (values.contains("<" + type + " name=\"" + name + "\"")) return true;
        try (Stream<Path> dirs = Files.list(res)) {
            // A directory must be named after the type, alone or with a qualifier, such as
            // drawable-hdpi for drawable; the file check ignores the extension, so logo.png or
            // logo.9.png defines logo.
            for (Path dir : dirs.filter(d -> d.getFileName().toString().matches(type + "(-.*)?")).collect(Collectors.toList())) {
                try (Stream<Path> files = Files.list(dir)) {
                    if (files.anyMatch(f -> f.getFileName().toString().matches(Pattern.quote(name) + "\\..*"))) return true;
                }
            }
        }
        return false;
    }

    static String valuesText(Path res) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> files = Files.walk(res)) {
            // Only XML files whose parent folder name starts with values, such as values-es, are
            // read.
            for (Path f : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                sb.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replaceAll("\\s+", " "));
            }
        }
        return sb.toString();
    }

    static List<String> wrap(List<String> lines) {
        List<String> all = new ArrayList<>();
        all.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        all.add("<resources>");
        all.addAll(lines);
        all.add("</resources>");
        return all;
    }
}
