/*
 * Externalizable response payload carrying a single untyped data object.
 */
package com.cynerio.commons.pingapp.model;

import java.io.Externalizable;

public interface ActiveResVO extends Externalizable {

  Object getData();

  void setData(Object data);

}
