/*
 * Keeps a per-identity folder of numbered JSON backup snapshots on local disk, plus
 * acknowledgement files and a confirmation marker. commit validates a payload, picks the next
 * generation number and writes a self-checking record. candidates reads the records back and keeps
 * only those whose scope, file name, hash and size all check out, newest first. Public methods
 * synchronize on the journal, and snapshot and ack files are pruned to the newest three.
 */
package com.privebex.sdk.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalSnapshotJournal {
    /**
     * hash is the SHA-256 of scope, generation and payload as built in commit; an ack file stores
     * this same text.
     */
    public static final class Entry {
        public final long generation;
        public final String payload; public final String hash;
        Entry(long generation, String payload, String hash) { this.generation=generation; this.payload=payload; this.hash=hash; }
    }
    private final File directory; private File confirmationDirectory; private final String scope; private final long maxBytes;
    /**
     * Lengths prefix user and game, so user "ab" with game "c" and user "a" with game "bc" give
     * different scopes; projectId is appended as is. The confirmation marker starts in the scope
     * folder too.
     */
    public LocalSnapshotJournal(File root,String user,String game,String projectId,long maxBytes){ if(user==null||user.isEmpty()||game==null||game.isEmpty()) throw new IllegalArgumentException("Cloud backup identity is required"); scope=sha256Hex(user.length()+":"+user+game.length()+":"+game+projectId); directory=new File(root,scope); confirmationDirectory=directory; this.maxBytes=maxBytes; }
    /**
     * A missing folder counts as empty, but a failed listing throws. Temporary files end in
     * .json.tmp and so never match.
     */
    private List<File> records(final String prefix) throws IOException { if(!directory.exists()) return new ArrayList<File>(); File[] files=directory.listFiles((d,n)->n.startsWith(prefix)&&n.endsWith(".json")); if(files==null) throw new IOException("Cannot list local backups"); return new ArrayList<File>(Arrays.asList(files)); }
    static String sha256Hex(String s){ try{ byte[] d=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(); for(byte x:d) b.append(String.format(Locale.ROOT,"%02x",x&255)); return b.toString(); }catch(Exception e){ throw new IllegalStateException("SHA-256 is unavailable",e); } }
    /**
     * Pads to 19 digits, the width of Long.MAX_VALUE, so name order equals number order:
     * generation 42 gives snapshot-0000000000000000042.json.
     */
    private static String name(String prefix,long generation){ return prefix+String.format(Locale.ROOT,"%019d",generation)+".json"; }
    private static long generation(File file,String prefix){ return Long.parseLong(file.getName().substring(prefix.length(),file.getName().length()-5)); }
    /**
     * Names sorted descending put the highest generations first, so with five files and keep 3 the
     * two oldest are deleted.
     */
    private void prune(String prefix,int keep) throws IOException { List<File> files=records(prefix); Collections.sort(files,(a,b)->b.getName().compareTo(a.getName())); while(keep<files.size()) files.get(keep++).delete(); }
    /**
     * The cap is six bytes per payload byte plus 4096, so maxBytes 1000 allows 10096. It is
     * checked on the file length and again while reading.
     */
    private String readFileText(File source)throws IOException{ if(source.length()>maxBytes*6+4096) throw new IOException("Backup record is too large"); ByteArrayOutputStream out=new ByteArrayOutputStream(); try(InputStream in=new FileInputStream(source)){ byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1){ if(out.size()+r>maxBytes*6+4096) throw new IOException("Backup record is too large"); out.write(b,0,r);} } return new String(out.toByteArray(),StandardCharsets.UTF_8); }
    /**
     * The text goes to a .tmp sibling and is synced to disk before the rename, so the target name
     * only ever receives a fully written file.
     */
    private void writeFileAtomically(File targetDir,String targetName,String value)throws IOException{ if(!targetDir.isDirectory()&&!targetDir.mkdirs()) throw new IOException("Cannot create backup directory"); File target=new File(targetDir,targetName), temp=new File(targetDir,targetName+".tmp"); try(FileOutputStream stream=new FileOutputStream(temp)){ stream.write(value.getBytes(StandardCharsets.UTF_8)); stream.flush(); stream.getFD().sync(); } if(!temp.renameTo(target)) throw new IOException("Cannot commit local backup"); }
    private void writeRecord(String fileName,String value)throws IOException{ writeFileAtomically(directory,fileName,value); }
    /**
     * Acknowledging an old generation can prune its own ack at once, since only the three highest
     * survive.
     */
    public synchronized void acknowledge(Entry e)throws IOException{ if(!acknowledged(e)) writeRecord(name("ack-",e.generation),e.hash); prune("ack-",3); }
    /**
     * Any read failure, including an oversized file, means not acknowledged.
     */
    public synchronized boolean acknowledged(Entry e){ File f=new File(directory,name("ack-",e.generation)); if(!f.isFile()) return false; try{ return readFileText(f).equals(e.hash); }catch(IOException ignored){ return false; } }
    /**
     * A record is skipped, never thrown, if it fails to parse, is not version 1, names another
     * scope, has a non-positive generation or one its file name disagrees with, fails the
     * recomputed hash, or carries an oversized or non-object payload.
     */
    public synchronized List<Entry> candidates()throws IOException{ List<Entry> entries=new ArrayList<Entry>(); for(File f:records("snapshot-")){ try{ JSONObject record=new JSONObject(readFileText(f)); long generation=record.getLong("generation"); String payload=record.getString("payload"), hash=record.getString("hash"); if(record.getInt("version")!=1||!scope.equals(record.getString("scope"))||generation<=0||!f.getName().equals(name("snapshot-",generation))||!hash.equals(sha256Hex(scope+":"+generation+":"+payload))||payload.getBytes(StandardCharsets.UTF_8).length>maxBytes) continue; new JSONObject(payload); entries.add(new Entry(generation,payload,hash)); }catch(Exception ignored){} } Collections.sort(entries,(a,b)->Long.compare(b.generation,a.generation)); return entries; }
    /**
     * Repeating the newest valid payload returns that entry without writing. The next number is
     * one above every parsable snapshot file name, valid or not, so with files 3 and 5 it is 6,
     * and with none it is 1.
     */
    public synchronized Entry commit(String payload)throws IOException{ try{ new JSONObject(payload); }catch(Exception e){ throw new IOException("Invalid backup JSON",e); } if(payload.getBytes(StandardCharsets.UTF_8).length>maxBytes) throw new IOException("Backup is too large"); List<Entry> existing=candidates(); if(!existing.isEmpty()&&existing.get(0).payload.equals(payload)) return existing.get(0); long next=1; for(File f:records("snapshot-")){ try{ long existingGeneration=generation(f,"snapshot-"); if(existingGeneration==Long.MAX_VALUE) throw new IOException("Backup generation is exhausted"); next=Math.max(next,existingGeneration+1); }catch(NumberFormatException ignored){} } String hash=sha256Hex(scope+":"+next+":"+payload); try{ JSONObject record=new JSONObject().put("version",1).put("scope",scope).put("generation",next).put("payload",payload).put("hash",hash); writeRecord(name("snapshot-",next),record.toString()); }catch(JSONException e){ throw new IOException("Cannot encode backup",e); } prune("snapshot-",3); return new Entry(next,payload,hash); }
    public synchronized void confirm()throws IOException{ if(!confirmed()) writeFileAtomically(confirmationDirectory,"confirmed-v2.json",sha256Hex(scope+":confirmed-v2")); }
    /**
     * Unlike acknowledged, a read failure here throws.
     */
    public synchronized boolean confirmed()throws IOException{ File f=new File(confirmationDirectory,"confirmed-v2.json"); return f.isFile()&&readFileText(f).equals(sha256Hex(scope+":confirmed-v2")); }
    /**
     * Only the marker moves; snapshots and acks stay in the original folder.
     */
    void setConfirmationRoot(File root){ confirmationDirectory=new File(root,scope); }
}
