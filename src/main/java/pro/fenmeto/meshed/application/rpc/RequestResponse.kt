package pro.fenmeto.meshed.application.rpc
