package app.model;

import app.collation.EngineContext;

/**
 * Методы механизма локов группы.
 */
public interface Lockable
{
   public EngineContext getGroup();

   public void getLock();
   /**
    * Метод для проверки состояния лока. Возвращает true если лок активен, 
    * т.е. уже был взят предыдущим вызовом getLock();
    */
   public boolean hasLock();

   public void releaseLock();

   public void rewindLock(int stackval);

   public int unwindLock();
}
