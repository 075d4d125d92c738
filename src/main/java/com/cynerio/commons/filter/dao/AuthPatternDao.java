/*
 * Contract for loading the access and deny pattern rows.
 */
package com.cynerio.commons.filter.dao;

import com.cynerio.commons.filter.model.AuthVO;

import java.util.List;

public interface AuthPatternDao {
	public List<AuthVO> searchAccessList();
	
	public List<AuthVO> searchDenyList();
}
