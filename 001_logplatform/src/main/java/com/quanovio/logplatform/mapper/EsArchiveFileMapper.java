package com.quanovio.logplatform.mapper;

import com.quanovio.logplatform.model.po.EsArchiveFilePo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * <es归档文件表 数据层>.<br>
 */
@Mapper
public interface EsArchiveFileMapper {

	/**
	 * <主键查询>.<br>
	 * @param traceId
	 */
	public EsArchiveFilePo queryByTraceId(String traceId);

	/**
	 * <条件查询>.<br>
	 * @param esArchiveFilePo 查询条件
	 */
	public List<EsArchiveFilePo> queryByCond(EsArchiveFilePo esArchiveFilePo);

	/**
	 * <添加>.<br>
	 * @param esArchiveFilePo 对象
	 */
	public int insert(EsArchiveFilePo esArchiveFilePo);

	/**
	 * <修改>.<br>
	 * @param esArchiveFilePo 对象
	 */
	public int update(EsArchiveFilePo esArchiveFilePo);

	/**
	 * <删除>.<br>
	 * @param traceId 主键
	 */
	public int deleteByTraceId(String traceId);

	
}
