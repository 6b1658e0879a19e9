/*
 * Loads a bracket-sectioned text resource into memory and answers lookups on it. load gets the
 * bytes from readBytes and decodes them in read. It then splits the text into sections headed by a
 * [name] line and stores each section's non-blank lines as a String array under that name. get,
 * getArray and isKey query that table and return marker strings such as "null: key" or "error:
 * key" instead of throwing. After unload, the lookups return those error or false forms.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Bundle {

    /**
     * Maps each section name to its non-blank lines in file order; a later section with the same
     * name replaces an earlier one.
     */
    Hashtable hash = new Hashtable();

    StringBuffer buf = new StringBuffer();
    String locale = null;

    public void unload() {
        buf = null;
        hash = null;
        System.gc();
    }

    public Bundle() {
    }

    public Bundle(String res) throws IOException{
        load(res);
    }

    public void load(String res) throws IOException{
        int index = 0;
        int pIndex = 0;
        String lines = null;
        String line = null;
        String key = null;
        Vector vector = new Vector();

        lines = read(res);
        while(true){
            index = lines.indexOf("\n", index);
            // The end is index-1, so one character before each newline is dropped, which strips
            // the carriage return of CRLF line ends; the text after the last newline is taken
            // whole.
            line = lines.substring(pIndex, index == -1? lines.length(): index-1);
            if(index == -1){
                if(key != null && line != null && line.trim().length()>0) vector.addElement(line);
            }
            if((line.startsWith("[") && line.endsWith("]")) || index == -1){
                // Sections with no non-blank lines are never stored, so isKey reports them as
                // absent; lines before the first header are dropped because key is still null.
                if(key != null && vector.size()>0){
                    String[] s = new String[vector.size()];
                    vector.copyInto(s);
                    hash.put(key, s);
                    vector = new Vector();
                }
                if(index == -1) break;
                key = line.substring(1, line.length()-1);
                vector = new Vector();
            }else{
                if(key != null && line != null && line.trim().length()>0) vector.addElement(line);
            }
            pIndex = ++index;
        }
    }

    /**
     * Decodes the bytes as UTF-8 by hand for the one-, two- and three-byte forms, e.g. C3 A9 gives
     * (0x03<<6)|0x29 = 0xE9. A truncated or malformed sequence, or a four-byte lead, makes it
     * return the whole input decoded with the platform default charset instead.
     */
    String read(String res) throws IOException{
        int utflen;
        char str[];
        int count;
        int strlen;

        while (true){
            byte[] bytearr = readBytes(res);
            if(bytearr == null) throw new IOException("resource not found: "+res);
            utflen = bytearr.length;
            str = new char[utflen];

            count = 0;
            strlen = 0;
            int c, char2, char3;
            while(count < utflen){
                c = bytearr[count] & 0xff;
                switch(c >> 4){
                    case 0: case 1: case 2: case 3:
                    case 4: case 5: case 6: case 7:
                        count++;
                        str[strlen++] = (char) c;
                        break;
                    case 12: case 13:
                        count += 2;
                        if (count > utflen) return new String(bytearr, 0, utflen);
                        char2 = bytearr[count - 1];
                        if ((char2 & 0xC0) != 0x80) return new String(bytearr, 0, utflen);
                        str[strlen++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                        break;
                    case 14:
                        count += 3;
                        if(count > utflen) return new String(bytearr, 0, utflen);
                        char2 = bytearr[count - 2];
                        char3 = bytearr[count - 1];
                        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            return new String(bytearr, 0, utflen);
                        str[strlen++] = (char) (((c & 0x0F) << 12) |
                                                ((char2 & 0x3F) << 6) |
                                                ((char3 & 0x3F) << 0));
                        break;
                    default:
                        return new String(bytearr, 0, utflen);
                }
            }
            break;
        }
        // Everything before the first '[' is cut off, such as a leading byte order mark; with no
        // '[' at all the result is empty and load stores nothing.
        for(count=0;count<strlen;count++) if(str[count] == '[') break;
        return new String(str, count, strlen-count);
    }

    /**
     * Reads a class-path resource one byte at a time into memory, returns null when it is missing
     * or reading fails, and closes both streams either way.
     */
    byte[] readBytes(String name){
        ByteArrayOutputStream bout = null;
        InputStream in = null;
        byte[] result = null;

        try{
            in = this.getClass().getResourceAsStream(name);
            if(in == null) return null;
            bout = new ByteArrayOutputStream();

            int b;
            for(b=in.read(); b>=0; b=in.read()){
                bout.write(b);
            }

            result = bout.toByteArray();
            return result;
        }catch(Exception e){
            return result;
        }finally{
            try{ if(in != null) in.close(); }catch(Exception e){}
            try{ if(bout != null) bout.close(); }catch(Exception e){}
        }
    }

    public String get(String key){
        try{
            if(key == null) throw new NullPointerException("key is null");
            // A key without a dot names a section and yields its first line; "section.name"
            // searches that section for a name=value line.
            if(key.indexOf(".") == -1){
                return get(key, 0);
            }else{
                String k1 = key.substring(0, key.indexOf("."));
                String k2 = key.substring(key.indexOf(".")+1, key.length());
                String[] s = null;
                if(hash.get(k1) == null) return "null: "+key;
                s = (String[])hash.get(k1);
                for(int i=0; i<s.length; i++){
                    if(s[i].indexOf("=") == -1) continue;
                    // Compares the trimmed text before the first '=' with the part after the first
                    // dot, so "menu.about" matches " about = About " and returns "About".
                    String k = s[i].substring(0, s[i].indexOf("=")).trim();
                    if(k.equals(k2)) return s[i].substring(s[i].indexOf("=")+1, s[i].length()).trim();
                }
                return "null: "+key;
            }
        }catch(Exception e){
            return "error: "+key;
        }
    }

    public String get(String key, int index){
        try{
            if(key == null) throw new NullPointerException("key is null");
            String[] s = null;
            if(hash.get(key) == null) return "null: "+key+"["+index+"]";
            s = (String[])hash.get(key);
            if(index >= s.length) return "out: "+key+"["+index+"]";
            // Lines with no '=' come back whole and untrimmed; otherwise the trimmed text after
            // the first '=' is returned. A negative index ends in the catch and gives "error:
            // key[index]".
            if(s[index].indexOf("=") == -1) return s[index];
            return s[index].substring(s[index].indexOf("=")+1, s[index].length()).trim();
        }catch(Exception e){
            return "error: "+key+"["+index+"]";
        }
    }

    public String[] getArray(String key){
        try{
            if(key == null) throw new NullPointerException("key is null");
            if(hash.get(key) == null) return new String[]{"null: "+key};
            // Returns the stored array itself, so a caller's changes to it show up in later
            // lookups.
            return (String[])hash.get(key);
        }catch(Exception e){
            return new String[]{"error: "+key};
        }
    }

    public boolean isKey(String key){
        try{
            if(key == null) throw new NullPointerException("key is null");
            if(hash.get(key) != null) return true;
            return false;
        }catch(Exception e){
            return false;
        }
    }
}
