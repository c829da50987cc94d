package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

// Json 형태로 변환(직렬화) 가능한 DTO로 간주한다
public interface IJsonableTO extends ITransferObject {
}
