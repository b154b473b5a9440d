/*
 * Keeps a save in a record store: writeRecord creates the store if needed and appends the buffer
 * as a new record, readRecord returns a stream over record 1, and deleteRecord drops the whole
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// one record in a record store of the given name
public class SaveStorage {

    public static DataInputStream readRecord(String name){
        try {
            // false means no store is created, so a missing save throws and comes back as null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception exception){
            return null;
        }
    }

    public static void deleteRecord(String name){
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception){
        }
    }

    public static void writeRecord(String name, ByteArrayOutputStream data){
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception exception){
        }
    }
}
