package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbxModel extends DefaultVectorModel implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(FbxModel.class);
    private int version;

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        parse();
    }

    private void parse() throws IOException, HSModelException {
        var bytes = FileUtils.readFileToByteArray(getFile());
        baseTextures = parseNodes(bytes);

        Set<IFileSpec> set = new HashSet<>();

        for (var b : baseTextures) {
            var fileSpec = findAssetChild(b);
            if (fileSpec == null) {
                continue;
            }
            LOGGER.info("found FBX Image resource: " + fileSpec);
            set.add(fileSpec);
        }

        textures = set.stream().toList();
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }

    public int getVersion() {
        return version;
    }

    private List<String> parseNodes(byte[] bytes) throws HSModelException, IOException {
        // root node
        Node parent = new Node("");
        List<String> paths = new ArrayList<>();
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        version = readHeader(bb);
        LOGGER.info("FBX version: " + version);

        while (bb.hasRemaining()) {
            var node = readNode(bb);
            parent.addChild(node);
            if (StringUtils.isEmpty(node.name)) {
                break;
            }
        }

        LOGGER.debug(parent.toText(""));

        var list = parent.getNodes("Objects");
        for (Node o : list) {
            var textures = o.getNodes("Texture");
            for (var t : textures) {
                var files = t.getNodes("RelativeFilename");
                for (var f : files) {
                    var texture = (String) f.properties.get(0);
                    paths.add(texture);
                    LOGGER.info(f.toText(""));
                }
            }
        }

        return paths;
    }

    private int readHeader(ByteBuffer bb) throws HSModelException {

        readMagic(bb);

        // three bytes after the magic, ignored
        BtoByte(bb);
        BtoByte(bb);
        BtoByte(bb);

        short id = YtoShort(bb);
        if (id != 0x1A) {
            throw new HSModelException("ID bytes mismatch");
        }

        // version
        int verInt = ItoInt(bb);
        LOGGER.debug("... FBX version: " + verInt);

        return verInt;
    }

    private void readMagic(ByteBuffer bb) throws HSModelException {
        byte[] magic = new byte[18];
        bb.get(magic);

        String magicStr = new String(magic, StandardCharsets.UTF_8);
        LOGGER.debug("... FBX magic: " + magicStr);

        if (!"Kaydara FBX Binary".equals(magicStr)) {
            throw new HSModelException("Magic bytes mismatch");
        }
    }

    private Node readNode(ByteBuffer bb) throws IOException, HSModelException {

        // end offset of this node
        long endOffset = version >= 7500 ? LtoLong(bb) : ItoInt(bb);

        // num properties
        long numProperties = version >= 7500 ? LtoLong(bb) : ItoInt(bb);

        // property list len
        long propertyListLen = version >= 7500 ? LtoLong(bb) : ItoInt(bb);

        // scope name
        String nodeName = NameToString(bb);
        var node = new Node(nodeName);

        if (StringUtils.isEmpty(nodeName)) {
            LOGGER.debug("EMPTY NODE");
            return node;
        }
        LOGGER.debug(bb.position() + ":  [" + nodeName + "] end: " + endOffset);
        LOGGER.debug("... Properties: " + numProperties + " (len: " + propertyListLen + ")");

        for (int p = 0; p < numProperties; p++) {
            var property = readProperty(bb);
            node.addProperty(property);
        }

        LOGGER.debug(bb.position() + ":  NODE END: " + (endOffset - bb.position()));

        while (endOffset - bb.position() > 0) {
            var nested = readNode(bb);
            node.addChild(nested);
        }

        return node;
    }

    private Object readProperty(ByteBuffer bb) throws HSModelException, IOException {
        byte[] code = new byte[1];
        bb.get(code);

        var typeCode = TypeCode.parse(code[0]);
        return typeCode.read(bb);
    }

    private static byte BtoByte(ByteBuffer bb) {
        byte[] bytes = new byte[1];
        bb.get(bytes);
        return bytes[0];
    }

    private static short YtoShort(ByteBuffer bb) {
        byte[] bytes = new byte[2];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private static boolean CtoBool(ByteBuffer bb) {
        byte[] bytes = new byte[1];
        bb.get(bytes);
        return bytes[0] != 0;
    }

    private static int ItoInt(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static float FtoFloat(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private static double DtoDouble(ByteBuffer bb) {
        byte[] bytes = new byte[8];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    private static long LtoLong(ByteBuffer bb) {
        byte[] bytes = new byte[8];
        bb.get(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static String NameToString(ByteBuffer bb) {
        int length = BtoByte(bb) & 0xFF;
        byte[] bytes = new byte[length];
        bb.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String StoString(ByteBuffer bb) {
        int length = ItoInt(bb);
        if (length > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        bb.get(bytes);

        String value = new String(bytes, StandardCharsets.UTF_8);
        value = value.replace("\0", ":");
        value = value.replace("\u0001", ":");

        LOGGER.debug("... ... [String:" + length + "] " + value);

        return value;
    }

    private static byte[] RtoBytes(ByteBuffer bb) {
        int length = ItoInt(bb);
        if (length > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        bb.get(bytes);

        LOGGER.debug("... ... [Raw:" + length + "]");

        return bytes;
    }

    private static float[] fArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = arrayData(bb, length, Float.BYTES);

        float[] array = new float[length];
        for (int i = 0; i < length; i++) {
            array[i] = FtoFloat(buffer);
        }

        LOGGER.debug("... ... [Array:float:" + length + "]");

        return array;
    }

    private static double[] dArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = arrayData(bb, length, Double.BYTES);

        double[] array = new double[length];
        for (int i = 0; i < length; i++) {
            array[i] = DtoDouble(buffer);
        }

        LOGGER.debug("... ... [Array:double:" + length + "]");

        return array;
    }

    private static long[] lArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = arrayData(bb, length, Long.BYTES);

        long[] array = new long[length];
        for (int i = 0; i < length; i++) {
            array[i] = LtoLong(buffer);
        }

        LOGGER.debug("... ... [Array:long:" + length + "]");

        return array;
    }

    private static int[] iArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = arrayData(bb, length, Integer.BYTES);

        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = ItoInt(buffer);
        }

        LOGGER.debug("... ... [Array:int:" + length + "]");

        return array;
    }

    private static boolean[] bArray(ByteBuffer bb) throws IOException {
        int length = ItoInt(bb);
        ByteBuffer buffer = arrayData(bb, length, 1);

        boolean[] array = new boolean[length];
        for (int i = 0; i < length; i++) {
            array[i] = CtoBool(buffer);
        }

        LOGGER.debug("... ... [Array:boolean:" + length + "]");

        return array;
    }

    private static ByteBuffer arrayData(ByteBuffer bb, int length, int elementSize) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid array length: " + length);
        }
        long size = (long) length * elementSize;
        ByteBuffer buffer = getData(bb, size);
        if (size > buffer.remaining()) {
            throw new IOException("Array length exceeds available data: " + length);
        }
        return buffer;
    }

    private static ByteBuffer getData(ByteBuffer bb) throws IOException {
        return getData(bb, Long.MAX_VALUE);
    }

    private static ByteBuffer getData(ByteBuffer bb, long maxSize) throws IOException {
        int encoding = ItoInt(bb);
        int compress = ItoInt(bb);

        if (encoding == 0) {
            return bb;
        }

        byte[] bytes = unzip(bb, compress, maxSize);
        return ByteBuffer.wrap(bytes);
    }

    private static byte[] unzip(ByteBuffer bb, int len) throws IOException {
        return unzip(bb, len, Long.MAX_VALUE);
    }

    private static byte[] unzip(ByteBuffer bb, int len, long maxSize) throws IOException {
        if (len > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[len];
        bb.get(bytes);

        try (InflaterInputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(bytes));
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            long total = 0;
            int n;
            while ((n = inputStream.read(chunk)) != -1) {
                total += n;
                if (total > maxSize) {
                    throw new IOException("Decompressed data exceeds expected size: " + maxSize);
                }
                outputStream.write(chunk, 0, n);
            }
            return outputStream.toByteArray();
        }
    }

    private enum TypeCode {
        Y('Y'), // signed 16-bit int
        C('C'), // boolean stored as one byte
        I('I'), // signed 32-bit int
        F('F'), // single-precision (32-bit) float
        D('D'), // double precision (64-bit) float
        L('L'), // signed 64-bit int
        f('f'), // array of floats
        d('d'), // array of doubles
        l('l'), // array of signed 64-bit ints
        i('i'), // array of signed 32-bit ints
        b('b'), // array of booleans
        S('S'), // string
        R('R'); // raw binary data

        private final char id;

        TypeCode(char id) {
            this.id = id;
        }

        static TypeCode parse(byte b) throws HSModelException {
            char c = (char) b;
            for (TypeCode t : TypeCode.values()) {
                if (t.id == c) {
                    return t;
                }
            }
            throw new HSModelException("Unknown type code: " + c);
        }

        @SuppressWarnings("unchecked")
        public <T> T read(ByteBuffer bb) throws IOException {
            Object o;
            o = switch (this) {
                case Y -> YtoShort(bb);
                case C -> CtoBool(bb);
                case I -> ItoInt(bb);
                case F -> FtoFloat(bb);
                case D -> DtoDouble(bb);
                case L -> LtoLong(bb);
                case f -> fArray(bb);
                case d -> dArray(bb);
                case l -> lArray(bb);
                case i -> iArray(bb);
                case b -> bArray(bb);
                case S -> StoString(bb);
                case R -> RtoBytes(bb);
            };
            return (T) o;
        }
    }

    static class Node {

        private final String name;
        private List<Object> properties;
        private List<Node> nodes;

        public Node(String name) {
            this.name = name;
        }

        void addProperty(Object property) {
            if (properties == null) {
                properties = new ArrayList<>();
            }
            properties.add(property);
        }

        void addChild(Node child) {
            if (nodes == null) {
                nodes = new ArrayList<>();
            }
            nodes.add(child);
        }

        List<Node> getNodes(String name) {
            List<Node> list = new ArrayList<>();
            if (nodes == null) {
                return list;
            }
            for (var n : nodes) {
                if (n.name.equals(name)) {
                    list.add(n);
                }
            }
            return list;
        }

        String toText(String start) {
            if (StringUtils.isEmpty(name) && nodes == null) {
                return "";
            }

            String indent = start;
            StringBuffer sb = new StringBuffer();
            sb.append(indent);
            sb.append(name);
            sb.append(": ");

            if (properties != null) {
                sb.append(propText());
            }

            if (nodes == null) {
                sb.append("\n");

            } else {
                sb.append(" {\n");
                indent += "\t";
                for (var n : nodes) {
                    sb.append(n.toText(indent));
                }

                indent = indent.substring(0, indent.length() - 1);
                sb.append(indent);
                sb.append("}\n");
            }

            return sb.toString();
        }

        String propText() {
            return properties.stream().map(property -> {
                if (property instanceof String str) {
                    return "\"" + str + "\"";
                }

                return String.valueOf(property);
            }).collect(Collectors.joining(", "));
        }
    }
}
