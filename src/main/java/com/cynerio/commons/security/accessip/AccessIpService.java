/*
 * Source that returns every stored access IP record as one list.
 */
package com.cynerio.commons.security.accessip;

import com.cynerio.commons.security.accessip.model.AccessIpVO;

import java.util.List;

public interface AccessIpService {
	List<AccessIpVO> searchAccessIpAll();

}
