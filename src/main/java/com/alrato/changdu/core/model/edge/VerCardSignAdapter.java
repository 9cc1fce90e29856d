/*
 * Builds a VerCardSign from a JSON object for Gson by reading one name at a time and calling the
 * matching setter. The six known keys are the only ones stored, and any other key is skipped. A
 * key that is absent leaves its field null, and a key that appears twice keeps the later value.
 */
package com.alrato.changdu.core.model.edge;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * the type adapter of VerCardSign
 */
public class VerCardSignAdapter extends TypeAdapter<VerCardSign> {

    @Override
    public void write(JsonWriter out, VerCardSign value) throws IOException {
        // only reading is supported
    }

    @Override
    public VerCardSign read(JsonReader in) throws IOException {
        VerCardSign t = new VerCardSign();
        // beginObject requires the next token to open an object, so a JSON null or array at this
        // position makes it throw.
        in.beginObject();

        while (in.hasNext()) {
            String name = in.nextName();

            switch (name) {
                case "operNo":
                    // nextString also accepts a JSON number and returns its text, so "operNo": 12
                    // is stored as "12". A JSON null here makes it throw.
                    t.setOperNo(in.nextString());
                    break;
                case "signDatetime":
                    t.setSignDatetime(in.nextString());
                    break;
                case "cardNo":
                    t.setCardNo(in.nextString());
                    break;
                case "csn":
                    t.setCsn(in.nextString());
                    break;
                case "batchNo":
                    t.setBatchNo(in.nextString());
                    break;
                case "signFlag":
                    t.setSignFlag(in.nextString());
                    break;
                default:
                    // skipValue discards the whole value, including a nested object or array, so
                    // the loop stays aligned on the next name.
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        return t;
    }
}
