/*
 * Task state singleton whose reported name is "not_active".
 */
package kafka.server.link

case object NotActiveTaskState extends TaskState {

  override val name: String = "not_active"

}
