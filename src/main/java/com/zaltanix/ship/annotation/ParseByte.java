package com.zaltanix.ship.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口返回值解析字节序 注解
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParseByte {
    /**
     * 获取字节开始
     *
     * @return 开始
     */
    int start();

    /**
     * 获取长度
     *
     * @return 长度
     */
    int length() default 1;

}
