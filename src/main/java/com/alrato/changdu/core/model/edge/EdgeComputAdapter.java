/*
 * Converts EdgeComput to and from JSON by hand with a Gson TypeAdapter. write emits messageType
 * and an object made only of the flattened VerCardSign and PayCode fields. read walks the
 * top-level keys and passes the object member to readObject. readObject reads the nested fields by
 * name and hands the verCardSign and payCode members to their own adapters. Each read step
 * consumes exactly one JSON value, so the reader stays aligned on the next key.
 */
package com.alrato.changdu.core.model.edge;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EdgeComputAdapter extends TypeAdapter<EdgeComput> {

  /**
   * Each part is written only when it is non-null. For a message with only a PayCode, the output
   * is messageType followed by an object holding ref1 through ticketNum.
   */
  @Override
  public void write(JsonWriter out, EdgeComput value) throws IOException {
    out.beginObject();
    out.name("messageType").value(value.getMessageType());
    out.name("object").beginObject();
    // getObject() must be non-null here, or this line throws NullPointerException.
    VerCardSign verCardSign = value.getObject().getVerCardSign();
    if (verCardSign != null) {
      out.name("operNo").value(verCardSign.getOperNo());
      out.name("signDatetime").value(verCardSign.getSignDatetime());
      out.name("cardNo").value(verCardSign.getCardNo());
      out.name("csn").value(verCardSign.getCsn());
      out.name("batchNo").value(verCardSign.getBatchNo());
      out.name("signFlag").value(verCardSign.getSignFlag());
    }

    PayCode payCode = value.getObject().getPayCode();
    if (payCode != null) {
      out.name("ref1").value(payCode.getRef1());
      out.name("ref2").value(payCode.getRef2());
      out.name("batchNo").value(payCode.getBatchNo());
      out.name("operNo").value(payCode.getOperNo());
      out.name("transAmount").value(payCode.getTransAmount());
      out.name("storageNo").value(payCode.getStorageNo());
      out.name("status").value(payCode.getStatus());
      out.name("ticketNum").value(payCode.getTicketNum());
    }
    // Closes the nested object first and then the outer one, in reverse order of the two
    // beginObject calls.
    out.endObject();
    out.endObject();
  }

  /**
   * Keys may come in any order. messageType is read as a string, object goes to readObject, and
   * any other key is skipped along with its whole value. A key that is missing leaves its field
   * null.
   */
  @Override
  public EdgeComput read(JsonReader in) throws IOException {
    EdgeComput edgeComput = new EdgeComput();

    in.beginObject();
    while (in.hasNext()){
      switch (in.nextName()){
        case"messageType":
          edgeComput.setMessageType(in.nextString());
          break;
        case"object":
          edgeComput.setObject(
              readObject(in)
          );
          break;
          default:
            in.skipValue();
      }
    }
    in.endObject();


    return edgeComput;
  }

  /**
   * The reader must be positioned at this object's opening brace, and it is left just past the
   * closing brace, so the loop in read can go on to the next key.
   */
  private EdgeComput.object  readObject(JsonReader in) throws IOException {
     EdgeComput.object object=new EdgeComput.object();
     in.beginObject();
    while (in.hasNext()){
      switch (in.nextName()){
        case "busVer":
          // The string fields use nextString, which throws on a JSON null value.
          object.setBusVer(in.nextString());
          break;
        case  "cardNo":
          object.setCardNo(in.nextString());
          break;
        case  "busNo":
          object.setBusNo(in.nextString());
          break;
        case  "checkTransType":
          object.setCheckTransType(in.nextString());
          break;
        case  "checkBusNo":
          object.setCheckBusNo(in.nextString());
          break;
        case "checkCardNo":
          object.setCheckCardNo(in.nextString());
          break;
        case "checkDateTime":
          object.setCheckDateTime(in.nextString());
          break;
        case "checkOperNo":
          object.setCheckOperNo(in.nextString());
          break;
        case "checkStatus":
          object.setCheckStatus(in.nextString());
          break;
        case "termNo":
          object.setTermNo(in.nextString());
          break;
        case "transDateTime":
          object.setTransDateTime(in.nextString());
          break;
          // A fresh adapter reads the value, and it must consume the whole verCardSign object so
          // that this loop continues at the next key.
          case "verCardSign":
               object.setVerCardSign(
                       new VerCardSignAdapter().read(in)
               );
              break;
        case "payCode":
          // PayCodeAdapter.read begins and ends the object itself, leaving the reader just after
          // payCode.
          object.setPayCode(
                  new PayCodeAdapter().read(in)
          );
          break;
          case "beginDateTime":
              object.setBeginDateTime(in.nextString());
              break;
          case "endDateTime":
              object.setEndDateTime(in.nextString());
              break;
          case "alreadySize":
              // nextInt throws if the value cannot be read as an int.
              object.setAlreadySize(in.nextInt());
              break;
          case "expSize":
              object.setExpSize(in.nextInt());
              break;

          // Unknown keys are skipped together with their whole value, including nested objects and
          // arrays.
          default:
            in.skipValue();
            break;
      }

    }
    in.endObject();
    return object;

  }
}
