/*
 * Overrides Hessian proxy creation so each client proxy sends calls through an AuthHessianProxy
 * handler. The proxy implements the requested interface plus HessianRemoteObject, and a null
 * interface throws NullPointerException.
 */
package app.crawler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * 
 * 自定义基于Hessian的代理工厂。
 * 
 */
public class HessianProxyFactory extends com.caucho.hessian.client.HessianProxyFactory {

  /**
   * 使用hessian的API提供了这样的代替方式，只需要实现HessianProxyFactory的create方法就可以了。
   */
  @Override
  public Object create(Class<?> interfaceClass,
      URL url, ClassLoader loader) {
    if (interfaceClass == null)
      throw new NullPointerException(
          "api must not be null for HessianProxyFactory.create()");
    Object handler = null;

    handler = new AuthHessianProxy(url, this, interfaceClass);

    Object proxy = Proxy.newProxyInstance(loader,
        new Class[] { interfaceClass, com.caucho.hessian.io.HessianRemoteObject.class }, (InvocationHandler) handler);

    return proxy;
  }

}
