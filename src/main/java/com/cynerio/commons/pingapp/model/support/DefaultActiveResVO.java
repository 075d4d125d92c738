/*
 * Response holder for one arbitrary object. writeExternal writes it with a single writeObject call
 * and readExternal reads it back with readObject, so the payload must be serializable by the
 * stream, and the data on reading is exactly what was written.
 */
package com.cynerio.commons.pingapp.model.support;

import com.cynerio.commons.pingapp.model.ActiveResVO;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * デフォルトActive通信用応答VO.
 */
public class DefaultActiveResVO implements ActiveResVO {

    /** データ */
    private Object data;

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(data);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        data = in.readObject();
    }
}
