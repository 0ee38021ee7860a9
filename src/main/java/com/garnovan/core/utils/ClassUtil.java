/*
 * Reflection helpers. getViewModel finds the AndroidViewModel subclass named among the type
 * arguments of an object's direct generic superclass. classEquals compares a class's binary name
 * with a string.
 */
package com.garnovan.core.utils;

import androidx.lifecycle.AndroidViewModel;

import com.garnovan.core.viewmodel.NoViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ClassUtil {
    /**
     * 取得当前类泛型参数中的ViewModel类
     */
    public static <T> Class<T> getViewModel(Object o){
        // Only the immediate superclass is inspected. For A extends Base<MyViewModel, X>,
        // MyViewModel is returned, but an instance of a plain subclass of A yields null.
        Class<T> viewModelClass = getGenericClass(o.getClass(), AndroidViewModel.class);
        // 未找到，或者就是 AndroidViewModel、NoViewModel 本身时，返回 null
        if(viewModelClass == null || viewModelClass == AndroidViewModel.class || viewModelClass == NoViewModel.class){
            return null;
        }
        return viewModelClass;
    }

    /**
     * 查找继承对象中泛型类型
     * @param clazz class
     * @param superclass superclass
     * @param <T> 泛型
     * @return Class<T>
     */
    private static <T> Class<T> getGenericClass(Class<?> clazz, Class<?> superclass) {
        // 通过反射得到类的超类型
        Type genType = clazz.getGenericSuperclass();
        if (genType == null || !(genType instanceof ParameterizedType)) {
            // 超类型不存在或不是参数化类型，直接返回 null
            return null;
        }
        // 得到参数化类型的所有泛型列表
        Type[] param = ((ParameterizedType) genType).getActualTypeArguments();
        for (int i = 0, length = param.length; i < length; i++) {
            // Each type argument must be a plain class; a type variable or a nested parameterized
            // type here makes the cast throw.
            Class<?> targetClass = (Class<?>) param[i];
            if (superclass.isAssignableFrom(targetClass)) {
                return (Class<T>) targetClass;
            }
        }
        return null;
    }

    public static boolean classEquals(String className, Class aClass){
        if(className == null){
            return false;
        }
        if(aClass == null){
            return false;
        }
        // getName gives the binary name, so nested classes must be written with '$', as in
        // Outer$Inner.
        return className.equals(aClass.getName());
    }
}
