package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.PersistenceResult;

import java.util.List;
import java.util.Map;

/**
 * *创建，查找，更新,删除对象。
 *
 */
public interface IUpdateService {

    /**
     * 创建一个Editable
     * @param session   caller's session
     * @param objClass  the class of the object to be created
     * @param options   optional hints to implementation to control behavior of this method
     * @return          a new saveable object of the given class
     */
    public ISaveable create(ISession session, EnumConstant.ObjectClass objClass, Map<String, String> options);

    /**
     * 返回一个IEditableObject
     * @param session       caller' session
     * @param obj the object to be edited
     * @param options optional hints to implementation to control behavior of this method
     * @return a new IEditableObject object that contains all information of the obj.
     */
    public IEditable edit(ISession session, IReadOnly obj, Map<String, String> options);

    /**
     * 保存obj到数据源
     * @param session the caller's session that will be used to authorize this operation
     * @param saveableObject obj to be saved
     * @param options optional hints to implementation to control behavior of this method
     * @return 保存结果
     */
    public PersistenceResult save(ISession session, ISaveable saveableObject, Map<String, String> options);

    /**
     * 提交对象，并返回包含执行结果的列表。
     * @param session 呼叫者的会话，它将用于授权此操作
     * @param saveableObjects 要保存的对象
     * @param options optional hints to implementation to control behavior of this method
     */
    public List<PersistenceResult> saveAll(ISession session, ISaveable[] saveableObjects, Map<String, String> options);

}
