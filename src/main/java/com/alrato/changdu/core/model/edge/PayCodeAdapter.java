/*
 * Builds a PayCode from one JSON object with a Gson TypeAdapter, matching each key to a setter and
 * skipping any unrecognized key along with its value. EdgeComputAdapter calls read for its payCode
 * member.
 */
package com.alrato.changdu.core.model.edge;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class PayCodeAdapter extends TypeAdapter<PayCode> {

  @Override
  public void write(JsonWriter out, PayCode value) throws IOException {
    
  }

  /**
   * Consumes exactly one object, from its opening brace to its closing brace, so the caller's
   * reader is left at the next key. Any key that is absent keeps the default from the no-argument
   * constructor.
   */
  @Override
  public PayCode read(JsonReader in) throws IOException {
    PayCode code = new PayCode();
    in.beginObject();
    while (in.hasNext()){
      switch (in.nextName()){
        case "ref1":
          code.setRef1(in.nextString());
          break;
        case "ref2":
          code.setRef2(in.nextString());
          break;
        case "transAmount":
          // nextInt throws if transAmount cannot be read as an int.
          code.setTransAmount(in.nextInt());
          break;
        case "operNo":
          code.setOperNo(in.nextString());
          break;
        case "batchNo":
          code.setBatchNo(in.nextString());
          break;
          case "storageNo":
           code.setStorageNo(in.nextString());
           break;
          case "status":
              code.setStatus(in.nextString());
              break;
          case "ticketNum":
             code.setTicketNum(in.nextString());
             break;
          // Skips the whole value of an unknown key, so nested content does not throw off the
          // loop.
          default:
          in.skipValue();
          break;
      }

    }

    in.endObject();
    return code;
  }
}
